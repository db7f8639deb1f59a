/*
 * Stand-in for the attendance base module's unified bill service; the plugins use it only as a
 * logger's name.
 */
package kd.wtc.wtbs.business.bill;

public class BillUnifyService {
}
