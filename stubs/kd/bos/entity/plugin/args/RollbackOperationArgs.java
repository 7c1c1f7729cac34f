// Stand-in for the business platform (not the platform's code).
package kd.bos.entity.plugin.args;

public class RollbackOperationArgs {
}
