package kd.fi.arapcommon.excecontrol;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 执行控制校验器：由 ArapBaseOp 按 arap_execcontrol 中启用的控制项加入，
 * preparePropertys() 给出需加载的字段
 */
public abstract class AbstractExecControlValidator extends AbstractValidator {
}
