package stream.nexusv2.bridge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Tests behind the license: both links go to test peers that play sessions already past the check. */
abstract class Licensed {

    @TempDir
    Path dir;
    Peer bridge;
    Peer panel;
    Harness h;

    /** Starts the server with these config lines added, without the named plugins, and waits for the hello. */
    void start(List<String> extra, String... without) throws Exception {
        bridge = new Peer();
        panel = new Peer();
        List<String> config = new ArrayList<>(Harness.links(bridge.uri(), panel.uri(), "test-license"));
        config.addAll(extra);
        h = new Harness(dir, config, without);
        h.await("the hello", () -> bridge.last("hello") != null);
    }

    @AfterEach
    void close() throws Exception {
        h.close();
        bridge.stop(1000);
        panel.stop(1000);
    }
}
