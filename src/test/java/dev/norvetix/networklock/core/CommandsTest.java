/*
 * The shared admin command as every platform calls it: permission per subcommand, the reply to an
 * unknown name, the lines of a failed reload, the about placeholders and completion.
 */
package dev.norvetix.networklock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Drives Commands.dispatch and Commands.complete with a recording sender and a fixed target, then
 * compares the exact lines the sender received, in order. The Sender answers permission checks
 * from its own node set and returns built-in text with an empty prefix, so each recorded line is
 * the bare message. The target's reload returns the shared problems list, so a test decides what
 * the next reload reports by adding to that list between calls.
 */
class CommandsTest {

    /** A sender with the given nodes; messages keep their keys so the test sees which was sent. */
    static final class Sender implements Commands.Sender {
        /**
         * Built with Set.of, which rejects duplicate or null names, so each sender must be given
         * distinct nodes.
         */
        final Set<String> nodes;
        /**
         * Every send and lines call appends here in call order; this is the list the assertions
         * compare.
         */
        final List<String> got = new ArrayList<>();

        Sender(String... nodes) {
            this.nodes = Set.of(nodes);
        }

        public boolean hasPermission(String node) { return nodes.contains(node); }
        /**
         * The empty prefix keeps the expected strings free of any prefix; every other key falls
         * back to the built-in default text.
         */
        public String text(String key) { return key.equals("prefix") ? "" : Commands.builtIn(key); }
        public void send(String plainText) { got.add(plainText); }
        public void lines(List<String> plain) { got.addAll(plain); }
    }

    /**
     * Shared with the target's reload: empty means the reload succeeds, and any entries are
     * reported as that reload's problems.
     */
    final List<String> problems = new ArrayList<>();
    final Commands.Target target = new Commands.Target() {
        public List<String> status() { return List.of("State: enforcing"); }
        public List<String> stats() { return List.of(); }
        public List<String> proxies() { return List.of(); }
        public List<String> doctor() { return List.of(); }
        public List<String> reload() { return problems; }
        // The check is built disabled, so the about text shows the version as not checked and
        // v1.2.0 as the running version.
        public UpdateChecker updates() { return new UpdateChecker("1.2.0", null, () -> false); }
        public boolean notifyEnabled() { return true; }
        // The about text's 'Trusted proxies: &f3' takes its number from here.
        public int servers() { return 3; }
    };

    @Test
    void eachSubcommandNeedsItsOwnNodeOrTheAdminNode() {
        Sender status = new Sender(Commands.permission("status"));
        // Upper-case STATUS still runs status, so subcommand names are matched without regard to
        // case.
        Commands.dispatch("nlock", new String[]{"STATUS"}, status, target);
        // The status node covers neither reload nor the bare command, which lists usage, giving
        // the two permission lines.
        Commands.dispatch("nlock", new String[]{"reload"}, status, target);
        Commands.dispatch("nlock", new String[0], status, target);
        assertEquals(List.of("State: enforcing", "&cYou do not have permission.", "&cYou do not have permission."),
                status.got);

        Sender admin = new Sender(Commands.ADMIN_PERMISSION);
        Commands.dispatch("nlock", new String[0], admin, target);
        // The admin sees the full help of seven lines, the reload entry fourth, built with the
        // label the command was called by.
        assertEquals(7, admin.got.size());
        assertEquals("/nlock reload - validate and apply config changes", admin.got.get(3));
    }

    @Test
    void anUnknownSubcommandGetsTheSameAnswerWithOrWithoutPermission() {
        Sender none = new Sender();
        // A sender with no nodes at all still gets the invalid-command text, not the permission
        // message.
        Commands.dispatch("networklock", new String[]{"frobnicate"}, none, target);
        assertEquals(List.of(Commands.builtIn("invalid-command")), none.got);
    }

    @Test
    void aFailedReloadListsItsProblemsAfterTheFailureMessage() {
        Sender admin = new Sender(Commands.ADMIN_PERMISSION);
        // The first reload runs with an empty problems list and succeeds; the one problem added
        // next makes the second fail, which sends the reload-failed text and then each problem
        // line.
        Commands.dispatch("networklock", new String[]{"reload"}, admin, target);
        problems.add("config.yml: 'network.id' must be 1-64 characters");
        Commands.dispatch("networklock", new String[]{"reload"}, admin, target);
        assertEquals(List.of("&aConfiguration reloaded.", Commands.builtIn("reload-failed"),
                "config.yml: 'network.id' must be 1-64 characters"), admin.got);
    }

    @Test
    void aboutFillsEveryPlaceholderAndVersionIsItsAlias() {
        Sender admin = new Sender(Commands.ADMIN_PERMISSION);
        // version is an alias of about; the whole about text arrives as one message with embedded
        // newlines, so get(0) holds all of it.
        Commands.dispatch("networklock", new String[]{"version"}, admin, target);
        String about = admin.got.get(0);
        assertTrue(about.startsWith("&b&lNetworkLock &7v1.2.0\n&7Version: &7not checked\n&7Trusted proxies: &f3"), about);
        // No '%' left over means every placeholder was filled.
        assertFalse(about.contains("%"));
    }

    @Test
    void completionOffersOnlyWhatTheSenderMayRun() {
        // The typed prefix filters the names: of those the admin may run, only reload starts with
        // 're'.
        assertEquals(List.of("reload"), Commands.complete(new String[]{"re"}, new Sender(Commands.ADMIN_PERMISSION)));
        // With no argument every permitted name is offered in the command's own order; status is
        // absent because its node was not given.
        assertEquals(List.of("stats", "proxies"), Commands.complete(new String[0],
                new Sender(Commands.permission("stats"), Commands.permission("proxies"))));
        // Once the subcommand is complete, the next argument gets no suggestions.
        assertEquals(List.of(), Commands.complete(new String[]{"reload", ""}, new Sender(Commands.ADMIN_PERMISSION)));
    }
}
