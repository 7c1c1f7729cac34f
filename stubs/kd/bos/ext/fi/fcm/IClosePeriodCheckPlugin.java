// Stand-in for the business platform (not the platform's code): a check item of the period-close
// framework; the framework calls execute for one org and period and reads the result.
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext checkContext) throws Throwable;
}
