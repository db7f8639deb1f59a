/*
 * Stand-in for the attendance base module's apply attributes: which app, form and attendance file
 * field a check works for, and the operation.
 */
package kd.wtc.wtbs.common.model.bill.unifybill;

public class UnifyBillApplyAttr {
    private String attFileF7AuthAppId;
    private String attFileF7AuthEntity;
    private String attFileAuthField;
    private String opKey;
    private String entityNumber;

    public UnifyBillApplyAttr() {
    }

    public UnifyBillApplyAttr(String appId, String entity, String attFileField) {
        this.attFileF7AuthAppId = appId;
        this.attFileF7AuthEntity = entity;
        this.attFileAuthField = attFileField;
    }

    public void setAttFileF7AuthAppId(String attFileF7AuthAppId) {
        this.attFileF7AuthAppId = attFileF7AuthAppId;
    }

    public void setAttFileF7AuthEntity(String attFileF7AuthEntity) {
        this.attFileF7AuthEntity = attFileF7AuthEntity;
    }

    public void setAttFileAuthField(String attFileAuthField) {
        this.attFileAuthField = attFileAuthField;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
