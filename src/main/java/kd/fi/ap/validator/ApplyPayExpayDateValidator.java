/*
 * Rejects an apply-pay bill when any entry's expected pay date falls before the bill's apply date
 * or before today, comparing calendar days only. validate walks each bill's entries and stops at
 * the first row that fails. It reports a row-numbered message when the bill has several entries,
 * and a plain message when it has just one.
 */
package kd.fi.ap.validator;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/*
* 申请付款单校验器：期望付款日<申请日期或者当前系统日期
*/
public class ApplyPayExpayDateValidator extends AbstractValidator {
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			Date applyDate = bill.getDate("applydate");
			// Today is cut to midnight, so an entry dated today passes. It is recomputed for each
			// bill.
			Date today = getToday();
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				Date expayDate = entry.getDate("e_expaydate");
				if (expayDate != null) {
					// A missing apply date skips only this half of the check. Both sides are cut
					// to midnight, so an expected pay time of 15:00 and an apply time of 09:00 on
					// the same day do not count as before.
					boolean beforeApplyDate = applyDate != null && truncateToDate(expayDate).before(truncateToDate(applyDate));
					boolean beforeToday = truncateToDate(expayDate).before(today);
					if (beforeApplyDate || beforeToday) {
						// i + 1 turns the zero-based index into the 1-based row number shown to
						// the user. The break in either branch keeps it to one error per bill.
						if (entries.size() > 1) {
							addErrorMessage(dataEntity, ResManager.loadKDString("“明细”第“{0}”行，期望付款日应该为空或者同时不小于申请日期和当前系统日期，请修复后重新操作。",
									"ApplyPayExpayDateValidator_1", "fi-ap-opplugin", new Object[] { Integer.valueOf(i + 1) }));
							break;
						} else {
							addErrorMessage(dataEntity, ResManager.loadKDString("期望付款日应该为空或者同时不小于申请日期和当前系统日期，请修复后重新操作。",
									"ApplyPayExpayDateValidator_0", "fi-ap-opplugin", new Object[0]));
							break;
						}
					}
				}
			}
		}
	}

	private static Date getToday() {
		return truncateToDate(new Date());
	}
	
	/**
	 * Drops the time of day using the default Calendar time zone, so every comparison above is by
	 * calendar day.
	 */
	private static Date truncateToDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

}
