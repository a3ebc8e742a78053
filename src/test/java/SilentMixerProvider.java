/*
 * Offers one mixer built as a dynamic proxy; asking it for a line returns a second proxy that acts
 * as a clip, and each start call on a clip bumps the shared started counter. Methods not handled
 * by name answer with a neutral value chosen by return type.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test-only sound device, as the test machines have none: its clips play
 * nothing and count how often they are started.
 */
public class SilentMixerProvider extends MixerProvider {
	/**
	 * Volatile, so a test thread reading it sees increments made on other threads.
	 */
	static volatile int started;

	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests",
			"counts started clips", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) line(Mixer.class);
	}

	private static Object line(Class<?> type) {
		return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(),
				new Class<?>[] { type }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getMixerInfo":
						return INFO;
					case "isLineSupported":
						// Only clip requests are accepted; other line kinds look unsupported.
						return ((Line.Info) args[0]).getLineClass() == Clip.class;
					case "getLine":
						return line(Clip.class);
					case "start":
						started++;
						return null;
					}
					// Unhandled calls answer by return type: false, -1 for int, zero for long and
					// float, and null for void and object results.
					Class<?> result = method.getReturnType();
					if (result == boolean.class)
						return false;
					if (result == int.class)
						return -1;
					if (result == long.class)
						return 0L;
					return result == float.class ? (Object) 0f : null;
				});
	}
}
