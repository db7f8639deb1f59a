/*
 * Stand-in for the host platform's metadata: the type of a form's bill, read from
 * metadata/<form>.properties on the class path (keys: fields, entries, one key per entry with its
 * fields, and op.<operation key> with the plugin classes bound to that operation).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private static final Map<String, Optional<MainEntityType>> LOADED = new ConcurrentHashMap<>();

    private final Map<String, DataEntityProperty> allFields = new LinkedHashMap<>();
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Properties metadata;

    private MainEntityType(String formId, Properties metadata) {
        super(formId, metadata.getProperty("fields").split(","));
        this.metadata = metadata;
        allEntities.put(formId, this);
        String entries = metadata.getProperty("entries", "");
        for (String entryName : entries.isEmpty() ? new String[0] : entries.split(",")) {
            EntryType entryType = new EntryType(entryName, metadata.getProperty(entryName).split(","));
            getProperties().add(new EntryProp(entryType));
            allEntities.put(entryName, entryType);
        }
        for (EntityType type : allEntities.values()) {
            type.getProperties().stream().filter(p -> !(p instanceof EntryProp))
                    .forEach(p -> allFields.putIfAbsent(p.getName(), p));
        }
    }

    /** The type of that form, null when the form has no metadata (base data); each form is read once. */
    public static MainEntityType load(String formId) {
        return LOADED.computeIfAbsent(formId, MainEntityType::read).orElse(null);
    }

    private static Optional<MainEntityType> read(String formId) {
        try (InputStream in = MainEntityType.class.getResourceAsStream("/metadata/" + formId + ".properties")) {
            if (in == null) {
                return Optional.empty();
            }
            Properties metadata = new Properties();
            metadata.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return Optional.of(new MainEntityType(formId, metadata));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + formId, e);
        }
    }

    /** The plugin classes bound to an operation key, in order. */
    public List<String> getOperationPlugins(String opKey) {
        String plugins = metadata.getProperty("op." + opKey);
        return plugins == null ? Collections.<String>emptyList() : Arrays.asList(plugins.split(","));
    }

    public Map<String, DataEntityProperty> getAllFields() {
        return allFields;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
