/*
 * Runs a scheduled job that moves records past their end date from the open status to the
 * evaluation status through the object REST API. Each run reads its settings from the
 * configuration bound in activate and pages through a GET filtered on the open key. For each
 * record whose end date falls before the start of today in the configured zone, it sends a PATCH
 * that sets the evaluation key. Any exception ends the run and is only logged, so records not yet
 * reached wait for a later trigger.
 */
package com.sms.scheduler.run.job;

import aQute.bnd.annotation.metatype.Configurable;

import com.liferay.petra.function.UnsafeRunnable;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.scheduler.SchedulerJobConfiguration;
import com.liferay.portal.kernel.scheduler.TriggerConfiguration;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.PropsUtil;

import com.sms.scheduler.config.UpdateRfqStatusConfiguration;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * The configurationPid matches the configuration interface's id, so saving those settings calls
 * activate again.
 */
@Component( immediate = true, configurationPid = "com.acme.demo.config.UpdateRfqStatusConfiguration", service = SchedulerJobConfiguration.class)
public class UpdateRfqStatusJob implements SchedulerJobConfiguration {

    private static final Log _log = LogFactoryUtil.getLog(UpdateRfqStatusJob.class);
	
    private static final String LIFERAY_HOST       = "http://203.0.113.10:8080";

    private static final String OBJECT_ENDPOINT    = "/o/c/quotations";

    private static final String USERNAME    = PropsUtil.get("scheduler.username");

    private static final String PASSWORD    = PropsUtil.get("scheduler.password");

    private static final String STATUS_FIELD       = "rFQStatus";

    private static final String END_DATE_FIELD     = "rFQEndDate";

    // “Open” status key (as integer)
    private static final int    OPEN_KEY           = 41512;

    // “Evaluation” status key (as integer)
    private static final int    EVALUATION_KEY     = 89270;

    // Time zone in which to compare “today”
    private static final String TIMEZONE           = "Asia/Kolkata";

    @Override
    public UnsafeRunnable<Exception> getJobExecutorUnsafeRunnable() {
        // This lambda runs on each trigger and reads _configuration every time, so a changed
        // setting takes effect at the next run.
        return () -> {
            _log.info("Scheduler running: Update RFQ Status");

            try {
                // 1) Compute “today” in the configured time zone and convert to Instant (start of today)
                ZoneId zone = ZoneId.of(_configuration.timeZoneId());
                LocalDate today = LocalDate.now(zone);
                Instant todayStart = today.atStartOfDay(zone).toInstant();

                // 2) GET all open RFQs using a filter on the status field
                String filter = _configuration.statusField() + " eq " + _configuration.openStatusKey();
                // The filter has the form "field eq key" and contains spaces; encoding it keeps it
                // a single query parameter, with URLEncoder turning each space into a plus sign.
                String encodedFilter = URLEncoder.encode(
                    filter, StandardCharsets.UTF_8.name());

                String restUrl = _configuration.liferayHost()
                    + _configuration.objectEndpoint()
                    + "?filter=" + encodedFilter;

                // 3) Build Basic-Auth header
                String credentials = _configuration.username() + ":" + _configuration.password();
                String basicAuthHeader = "Basic " +
                    Base64.getEncoder().encodeToString(
                        credentials.getBytes(StandardCharsets.UTF_8));

                // 4) Perform GET to fetch the open RFQs
                Http.Options getOptions = new Http.Options();
                getOptions.addHeader("Authorization", basicAuthHeader);

                JSONArray items = new JSONArray();
                JSONObject json;
                // Page starts at 0 and is pre-incremented, so the first request asks for page 1.
                // The loop ends once the page just fetched reaches lastPage: a lastPage of 3 gives
                // requests for pages 1, 2 and 3, and a lastPage of 0 or 1 gives one request.
                int page = 0;

                do {
                    // restUrl already contains "?filter=", so the page parameter is appended with
                    // "&".
                    getOptions.setLocation(restUrl + "&page=" + ++page);
                    json = new JSONObject(HttpUtil.URLtoString(getOptions));
                    // All pages are gathered before any PATCH, so status changes made below cannot
                    // shift the pages of this filtered query.
                    json.getJSONArray("items").forEach(items::put);
                } while (page < json.getInt("lastPage"));

                _log.info("Fetched " + items.length() + " open RFQs.");

                List<String> updatedIds = new ArrayList<>();

                // 5) Loop over each RFQ, parse end date, and decide to patch
                for (int i = 0; i < items.length(); i++) {
                    JSONObject rfq = items.getJSONObject(i);

                    // Only check those that have an rFQEndDate
                    if (!rfq.has(_configuration.endDateField())) {
                        continue;
                    }

                    String endDateStr = rfq.getString(_configuration.endDateField());
                    Instant rfqEndDate = Instant.parse(endDateStr);

                    // A strict comparison against midnight in the zone: an end date of 23:59
                    // yesterday is before todayStart and is patched, but one at exactly 00:00
                    // today is not.
                    if (rfqEndDate.isBefore(todayStart)) {
                        String rfqId = rfq.get("id").toString();
                        // The old status is used only in the log line; -1 stands for a missing or
                        // non-numeric field.
                        int oldStatusKey = rfq.optInt(_configuration.statusField(), -1);

                        // 6) Build JSON body to set the status to Evaluation
                        JSONObject body = new JSONObject();
                        // The body holds only the status field, so the PATCH changes that one
                        // field.
                        body.put(_configuration.statusField(), _configuration.evaluationStatusKey());

                        // 7) Perform PATCH to the object endpoint for {rfqId}
                        Http.Options patchOptions = new Http.Options();
                        patchOptions.setLocation(_configuration.liferayHost() + _configuration.objectEndpoint() + "/" + rfqId);
                        patchOptions.setPatch(true);
                        patchOptions.addHeader("Authorization", basicAuthHeader);
                        patchOptions.addHeader("Content-Type", "application/json");
                        patchOptions.setBody(
                            body.toString(),
                            "application/json",
                            StandardCharsets.UTF_8.name()
                        );

                        // The response text is only logged, and the id is recorded once the call
                        // returns.
                        String patchResponse = HttpUtil.URLtoString(patchOptions);
                        updatedIds.add(rfqId);
                        _log.info(
                            "RFQ " + rfqId +
                            ": " + oldStatusKey +
                            " → " + _configuration.evaluationStatusKey() +
                            ", PATCH response: " + patchResponse);
                    }
                }

                _log.info("Done. Updated RFQs: " + updatedIds);

            } catch (Exception e) {
                _log.error("Error updating RFQ statuses", e);
            }
        };
    }

    @Activate
    @Modified
    protected void activate(Map<String, Object> properties) {
        // Runs on activation and on each configuration change and replaces the whole configuration
        // object. Properties that are absent fall back to the interface defaults.
        _configuration = Configurable.createConfigurable(
            UpdateRfqStatusConfiguration.class, properties);
    }

    @Override
    public String getName() {
        // The name under which the scheduler registers this job.
        return "UpdateRFQStatusScheduleJob";
    }
    
	@Override
	public TriggerConfiguration getTriggerConfiguration() {
	  // Every two hours, on the hour
	  return TriggerConfiguration.createTriggerConfiguration("0 0 0/2 * * ?");
	}

    /**
     * Volatile because activate writes it on a configuration thread while the job lambda reads it
     * on scheduler threads.
     */
    private volatile UpdateRfqStatusConfiguration _configuration;
}
