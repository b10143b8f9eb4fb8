/*
 * Each test writes quotations into a JSON file in a temporary folder, runs the job on them through
 * Portal.run and compares every quotation's rFQStatus afterwards, in file order. The properties
 * are copied into a HashMap because run adds the host URL to them.
 */
package com.sms.scheduler.run.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Portal;

public class UpdateRfqStatusJobTest {

	@Test
	public void testOpenRfqEndedBeforeTodayMovesToEvaluation()
		throws Exception {

		ZoneId zoneId = ZoneId.of("Pacific/Kiritimati");

		// Midnight of the current date in that zone, so one second either side of it separates an
		// end date before today from one that falls today.
		Instant todayStart = LocalDate.now(zoneId).atStartOfDay(
			zoneId
		).toInstant();

		// Only status 41512 with an end date before today's start becomes 89270; a later end date,
		// a missing one and status 12345 keep their status.
		assertEquals(
			List.of(89270, 41512, 41512, 12345, 89270),
			_run(
				Map.of("timeZoneId", zoneId.getId()),
				_quotation(41512, todayStart.minusSeconds(1)),
				_quotation(41512, todayStart.plusSeconds(1)),
				_quotation(41512, null),
				_quotation(12345, todayStart.minusSeconds(1)),
				_quotation(41512, todayStart.minusSeconds(1))));
	}

	@Test
	public void testWrongPasswordLogsErrorAndChangesNothing()
		throws Exception {

		List<LogRecord> logRecords = new ArrayList<>();

		// List.add returns true, so the filter records each message of the job's logger and still
		// lets it be logged.
		Logger.getLogger(
			UpdateRfqStatusJob.class.getName()
		).setFilter(
			logRecords::add
		);

		assertEquals(
			List.of(41512),
			_run(
				Map.of("password", "wrong"),
				_quotation(41512, Instant.parse("2001-01-31T10:00:00Z"))));
		assertEquals(Level.SEVERE, logRecords.get(1).getLevel());
	}

	/**
	 * putOpt leaves rFQEndDate out when endDate is null; ids count up from 0 within each test
	 * instance.
	 */
	private JSONObject _quotation(int status, Instant endDate) {
		return new JSONObject(
			Map.of("id", _id++, "rFQStatus", status)
		).putOpt(
			"rFQEndDate", endDate
		);
	}

	private List<Object> _run(
			Map<String, Object> properties, JSONObject... quotations)
		throws Exception {

		Path path = _tempDir.resolve("quotations.json");

		Files.writeString(path, new JSONArray(quotations).toString());

		List<Object> statuses = new ArrayList<>();

		for (Object quotation : Portal.run(path, new HashMap<>(properties))) {
			statuses.add(((JSONObject)quotation).get("rFQStatus"));
		}

		return statuses;
	}

	private int _id;

	@TempDir
	private Path _tempDir;

}
