/*
 * Stand-in for the attendance period module's exception bill service, held in memory. Auditing
 * under archive control is allowed when the option variable allowauditedinarchctrl is "true".
 */
package kd.wtc.wtp.business.invalidexbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;

public class InValidExBillService {
    private static final InValidExBillService INSTANCE = new InValidExBillService();

    private final List<InValidExBillDto> exBills = new ArrayList<>();

    public static InValidExBillService getInstance() {
        return INSTANCE;
    }

    public boolean isAllowAuditedInArchCtrl(Map<String, String> optionVariables) {
        return "true".equals(optionVariables.get("allowauditedinarchctrl"));
    }

    public synchronized void addExBills(List<InValidExBillDto> dtos) {
        exBills.addAll(dtos);
    }

    /** Marks the exception bills of those bills and that bill type handled. */
    public synchronized void markExBillHandled(List<Long> billIds, String billType) {
        exBills.stream().filter(dto -> billIds.contains(dto.getBillid()) && billType.equals(dto.getBilltype()))
                .forEach(dto -> dto.setHandled(true));
    }

    /** The exception bills held, handled or not. */
    public synchronized List<InValidExBillDto> getExBills() {
        return new ArrayList<>(exBills);
    }
}
