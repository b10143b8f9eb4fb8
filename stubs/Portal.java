// Stand-in for the host, Liferay Portal: a Felix framework as its OSGi runtime, holding the Http
// behind HttpUtil (URLtoString(Http.Options) only); PropsUtil's properties (none); activating the job
// as Declarative Services does and running it as the scheduler does. main is the start command.

package stubs;

import com.liferay.portal.kernel.module.util.SystemBundleProvider;
import com.liferay.portal.kernel.module.util.SystemBundleUtil;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;

import com.sms.scheduler.run.job.UpdateRfqStatusJob;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.json.JSONArray;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class Portal implements SystemBundleProvider {

	public static void main(String[] arguments) throws Exception {
		Map<String, Object> properties = new HashMap<>();

		for (String argument : arguments) {
			String[] pair = argument.split("=", 2);

			properties.put(pair[0], pair[1]);
		}

		System.out.println(
			run(Path.of("stubs/quotations.json"), properties).toString(2));

		SystemBundleUtil.getBundleContext().getBundle().stop();
	}

	public static JSONArray run(Path path, Map<String, Object> properties)
		throws Exception {

		QuotationsServer quotationsServer = new QuotationsServer(path);

		properties.put("liferayHost", quotationsServer.getURL());

		// Every Props method answers null here, whereas the portal returns its configured values.
		PropsUtil.setProps(
			(Props)Proxy.newProxyInstance(
				Props.class.getClassLoader(), new Class<?>[] {Props.class},
				(proxy, method, arguments) -> null));

		UpdateRfqStatusJob updateRfqStatusJob = new UpdateRfqStatusJob();

		Method method = UpdateRfqStatusJob.class.getDeclaredMethod(
			"activate", Map.class);

		method.setAccessible(true);
		method.invoke(updateRfqStatusJob, properties);

		System.out.println(
			"Job " + updateRfqStatusJob.getName() + ", cron " +
				updateRfqStatusJob.getTriggerConfiguration(
				).getCronExpression());

		updateRfqStatusJob.getJobExecutorUnsafeRunnable().run();

		quotationsServer.stop();

		return quotationsServer.getQuotations();
	}

	@Override
	public synchronized Bundle getSystemBundle() {
		if (_felix.getState() == Bundle.ACTIVE) {
			return _felix;
		}

		try {
			_felix.start();
		}
		catch (Exception exception) {
			throw new IllegalStateException(exception);
		}

		_felix.getBundleContext().registerService(
			Http.class,
			(Http)Proxy.newProxyInstance(
				Http.class.getClassLoader(), new Class<?>[] {Http.class},
				(proxy, method, arguments) -> _URLtoString(
					(Http.Options)arguments[0])),
			null);

		return _felix;
	}

	private String _URLtoString(Http.Options options) throws Exception {
		// Any Http method called lands here with its first argument taken as Http.Options; a
		// request that is not PATCH goes out as a GET with no body, while Liferay's Http can also
		// send POST, PUT and DELETE.
		HttpRequest.Builder builder = HttpRequest.newBuilder(
			URI.create(options.getLocation()));

		options.getHeaders().forEach(builder::header);

		if (options.isPatch()) {
			builder.method(
				"PATCH",
				HttpRequest.BodyPublishers.ofString(
					options.getBody().getContent()));
		}

		return HttpClient.newHttpClient(
		).send(
			builder.build(), HttpResponse.BodyHandlers.ofString()
		).body();
	}

	private static final Felix _felix = new Felix(
		Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache"));

}
