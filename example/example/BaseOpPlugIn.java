// Part of the example (the platform's part): the shared AR/AP operation base ArapBaseOp as it is,
// with nothing added, for running an operation whose own plug-in is not part of this project (such
// as those of ap_busbill): it adds the exec-control validators arap_execcontrol enables for the
// entity and operation.
package example;

import kd.fi.arapcommon.opplugin.ArapBaseOp;

public class BaseOpPlugIn extends ArapBaseOp {
}
