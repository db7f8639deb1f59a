/*
 * Stand-in for the attendance period module's exception bill: a bill that went through under
 * archive control, and whether it is handled.
 */
package kd.wtc.wtp.common.model.invalidexbill;

import java.util.Date;

public class InValidExBillDto {
    private long orgId;
    private String billno;
    private String billtype;
    private long billid;
    private long billentryid;
    private long attfilebo;
    private long attfilevid;
    private String exinfo;
    private Date startdate;
    private Date enddate;
    private boolean handled;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public long getBillid() {
        return billid;
    }

    public void setBillid(long billid) {
        this.billid = billid;
    }

    public long getBillentryid() {
        return billentryid;
    }

    public void setBillentryid(long billentryid) {
        this.billentryid = billentryid;
    }

    public long getAttfilebo() {
        return attfilebo;
    }

    public void setAttfilebo(long attfilebo) {
        this.attfilebo = attfilebo;
    }

    public long getAttfilevid() {
        return attfilevid;
    }

    public void setAttfilevid(long attfilevid) {
        this.attfilevid = attfilevid;
    }

    public String getExinfo() {
        return exinfo;
    }

    public void setExinfo(String exinfo) {
        this.exinfo = exinfo;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
