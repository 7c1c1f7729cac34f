// Stand-in for the business platform (not the platform's code): the parameters of a distributed
// transaction registration.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
