// Stand-in for the app's backend (stubs/): the stub server's MQTT side (Debian's mosquitto + Paho). Not the real service.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The stub server's side of push: starts Debian's mosquitto on 127.0.0.1:7003 (stubs/mosquitto.conf)
 * when nothing listens there, publishes through Eclipse Paho, and stops only the broker it started.
 */
final class Broker {
	static final int PORT = 7003;
	/** Every publish as "topic payload", in order, for tests. */
	final List<String> published = Collections.synchronizedList(new ArrayList<String>());
	private Process process;
	private MqttClient client;
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "stubserver-mqtt");
		t.setDaemon(true);
		return t;
	});

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void start(File conf) {
		if (listening()) {
			return;
		}
		String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
		try {
			process = new ProcessBuilder(exe, "-c", conf.getPath()).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			for (int i = 0; i < 50 && !listening() && process.isAlive(); i++) {
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("stubserver: no MQTT broker: " + e);
		}
	}

	/** Publishes a UTF-8 payload at QoS 2, in the background; a missing broker only logs. */
	void publish(final String topic, final String payload) {
		published.add(topic + " " + payload);
		sender.execute(() -> {
			try {
				if (client == null) {
					client = new MqttClient("tcp://127.0.0.1:" + PORT, "stubserver" + System.nanoTime() % 100000, new MemoryPersistence());
				}
				if (!client.isConnected()) {
					MqttConnectOptions o = new MqttConnectOptions();
					o.setConnectionTimeout(3);
					client.connect(o);
				}
				client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 2, false);
			} catch (Exception e) {
				System.err.println("stubserver: publish to " + topic + " failed: " + e);
			}
		});
	}

	void stop() {
		sender.shutdown();
		try {
			sender.awaitTermination(3, TimeUnit.SECONDS);
			if (client != null) {
				if (client.isConnected()) {
					client.disconnect(1000);
				}
				client.close();
			}
		} catch (Exception e) {
			System.err.println("stubserver: " + e);
		}
		if (process != null) {
			process.destroy();
			try {
				if (!process.waitFor(3, TimeUnit.SECONDS)) {
					process.destroyForcibly();
				}
			} catch (InterruptedException e) {
				process.destroyForcibly();
			}
		}
	}
}
