/*
 * Spring test configuration that also owns the lifetime of the stub payment server process. Spring
 * creates the class for each context it builds. The constructor's start() launches the process
 * only the first time, because the static field is checked under the class lock. start blocks
 * until the stub reports it is ready, and only then sets the proxy and trust store system
 * properties, so HTTPS clients created afterwards reach the stub. stop may run more than once,
 * from callers or from the shutdown hook.
 */
package com.selvator.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * The tests' Spring configuration: the library's beans by component scan, with stubs/stub.properties
 * as the property source. It starts the stand-in (stubs/PaymentStub.java) once for this JVM and
 * points the JVM's HTTPS at it with the proxy and trust store settings.
 */
@Configuration
@ComponentScan("com.selvator.common")
@PropertySource("file:stubs/stub.properties")
public class StubServer {
    /**
     * Shared by every Spring context and by Example; null means no stub is running.
     */
    private static Process process;

    public StubServer() throws IOException {
        start();
    }

    public static synchronized void start() throws IOException {
        if (process != null) return;
        Properties conf = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/stub.properties"), StandardCharsets.UTF_8)) {
            conf.load(in);
        }
        // Launches stubs/PaymentStub.java in source-file mode with the java launcher of the
        // running JDK; both files are resolved against the working directory, so the code must run
        // from the project root.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/PaymentStub.java")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The hook kills the stub when the JVM exits, even if no caller reaches stop; stop
        // tolerates a null process, so several hooks do no harm.
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Lines the stub prints before its ready line are echoed to standard output; nothing is
        // read from it afterwards.
        while ((line = out.readLine()) != null && !line.startsWith("PaymentStub ready")) {
            System.out.println(line);
        }
        // End of stream before the ready line means the process exited, and the system properties
        // are then left unset.
        if (line == null) throw new IOException("the stand-in stopped before it was ready");
        // These are set only once the stub is ready, so no HTTPS call is routed to a proxy that is
        // not listening yet.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", conf.getProperty("stub.proxy.port"));
        System.setProperty("javax.net.ssl.trustStore", conf.getProperty("stub.keystore"));
        System.setProperty("javax.net.ssl.trustStorePassword", conf.getProperty("stub.keystore.password"));
    }

    public static synchronized void stop() {
        if (process != null) process.destroy();
        process = null;
    }
}
