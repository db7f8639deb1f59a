/*
 * Stand-in for the host platform's data service: new bills, typed by their form's metadata.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** A new object of that form; a form with no metadata (base data) gives a bare object. */
    public static DynamicObject newDynamicObject(String formId) {
        return new DynamicObject(MainEntityType.load(formId));
    }
}
