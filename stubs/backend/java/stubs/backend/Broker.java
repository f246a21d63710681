/*
 * The project's stand-in for the portal server and MQTT broker, for running the app here: the
 * embedded Moquette 0.17 broker, TLS only (no plain port), certificate for localhost from
 * stubs/backend/broker.jks. Clients log in with username = device id and password = a live session
 * token. Every message a client publishes is handed to the server's handler; the server publishes
 * with emit().
 */
package stubs.backend;

import io.moquette.broker.ISslContextCreator;
import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import javax.net.ssl.KeyManagerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

final class Broker {
    static final String SELF = "backend";
    private final Server server = new Server();
    /** Publishes leave from one thread, never from a caller that holds the server's lock. */
    private final ExecutorService outbox = Executors.newSingleThreadExecutor();

    Broker(String host, int tlsPort, Path keystore, String password, Predicate<String> tokenValid,
           BiConsumer<String, String> onClientPublish) throws IOException {
        Properties p = new Properties();
        p.setProperty(IConfig.HOST_PROPERTY_NAME, host);
        p.setProperty(IConfig.PORT_PROPERTY_NAME, "disabled");
        p.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
        p.setProperty(IConfig.SSL_PORT_PROPERTY_NAME, Integer.toString(tlsPort));
        p.setProperty(IConfig.JKS_PATH_PROPERTY_NAME, keystore.toString());
        p.setProperty(IConfig.KEY_STORE_PASSWORD_PROPERTY_NAME, password);
        p.setProperty(IConfig.KEY_MANAGER_PASSWORD_PROPERTY_NAME, password);
        p.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        p.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");

        ISslContextCreator ssl = () -> {
            try (InputStream in = Files.newInputStream(keystore)) {
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(in, password.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password.toCharArray());
                return SslContextBuilder.forServer(kmf).sslProvider(SslProvider.JDK).build();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot load broker key store " + keystore, e);
            }
        };
        AbstractInterceptHandler handler = new AbstractInterceptHandler() {
            @Override public String getID() { return SELF; }
            @Override public void onSessionLoopError(Throwable error) { error.printStackTrace(); }
            @Override public void onPublish(InterceptPublishMessage msg) {
                try {
                    ByteBuf buf = msg.getPayload();
                    String payload = buf.toString(buf.readerIndex(), buf.readableBytes(), StandardCharsets.UTF_8);
                    onClientPublish.accept(msg.getTopicName(), payload);
                } catch (RuntimeException e) {
                    System.err.println("[backend] MQTT " + msg.getTopicName() + ": " + e);
                } finally {
                    super.onPublish(msg); // releases the payload
                }
            }
        };
        server.startServer(new MemoryConfig(p), Collections.singletonList(handler), ssl,
                (clientId, username, pw) -> pw != null && tokenValid.test(new String(pw, StandardCharsets.UTF_8)), null);
    }

    /**
     * Publishes as the server. The app subscribes with QoS 0; a retained message (kept for later
     * subscribers, e.g. the current comfort mode) goes at QoS 1, as Moquette keeps none at QoS 0.
     */
    void emit(String topic, String payload, boolean retained) {
        outbox.execute(() -> server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(retained)
                .qos(retained ? MqttQoS.AT_LEAST_ONCE : MqttQoS.AT_MOST_ONCE).messageId(1)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), SELF));
    }

    void stop() {
        outbox.shutdown();
        try {
            outbox.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stopServer();
    }
}
