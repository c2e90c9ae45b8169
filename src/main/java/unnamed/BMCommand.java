/*
 * Common entry point that BuildManager calls for each subcommand other than optimize.
 */
package unnamed;

public interface BMCommand {

    void run();
}
