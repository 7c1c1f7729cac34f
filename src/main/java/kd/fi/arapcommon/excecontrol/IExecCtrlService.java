package kd.fi.arapcommon.excecontrol;

/**
 * 执行控制服务：参数为单据数组，返回错误信息列表（空或 null 为通过）
 */
public interface IExecCtrlService<P> {
    <T> T execute(Object... param);
}
