/*
 * Stand-in for the HR layer's operation plugin base: the host's plugin base, nothing more.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
