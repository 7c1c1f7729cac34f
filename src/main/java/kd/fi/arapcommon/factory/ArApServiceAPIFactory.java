/*
 * Creates a new instance of the named class through its no-argument constructor on every call. Any
 * reflection failure becomes a KDBizException carrying the cause's text.
 */
package kd.fi.arapcommon.factory;

import kd.bos.exception.KDBizException;

/**
 * 服务工厂：按服务实现类创建服务
 */
public class ArApServiceAPIFactory {
    public static Object getService(String serviceKey) {
        try {
            return Class.forName(serviceKey).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }
}
