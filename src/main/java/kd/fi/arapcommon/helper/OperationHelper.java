/*
 * Converts a failed operation result into a KDBizException and does nothing for a successful one.
 */
package kd.fi.arapcommon.helper;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {
    /** 操作失败时抛出带全部错误信息的异常 */
    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            // Messages are joined one per line; when there are none, the result's general message
            // is thrown instead.
            String msg = result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
            throw new KDBizException(msg.isEmpty() ? result.getMessage() : msg);
        }
    }
}
