/*
 * Tests the /metrics servlet with the real memory and server status sources bound to it, as the
 * Declarative Services runtime binds them. Request and response are Mockito mocks.
 */
package com.priverix.prometheus.impl.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.priverix.prometheus.impl.memory.MemoryMetricSource;
import com.priverix.prometheus.impl.status.StatusMetricSource;
import com.priverix.prometheus.impl.status.StatusMetricSourceTest;

import io.prometheus.client.exporter.common.TextFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MetricsServletTest {

	/**
	 * JUnit makes a new instance for each test, so the servlet, the sources and the ok flag start
	 * fresh every time.
	 */
	private final MetricsServlet servlet = new MetricsServlet();
	private final MemoryMetricSource memory = new MemoryMetricSource();
	/**
	 * Backs the health provider and stays true, so a refreshed status gauge reads 1.0.
	 */
	private final AtomicBoolean ok = new AtomicBoolean(true);
	private StatusMetricSource status;

	@BeforeEach
	void bind() throws ReflectiveOperationException {
		memory.activate();
		status = StatusMetricSourceTest.activated(ok::get);
		servlet.activate();
		servlet.addDataSource(memory);
		servlet.addDataSource(status);
	}

	@AfterEach
	void unbind() {
		// Deactivating the sources unregisters their gauges, so the next test can register the
		// same names again.
		servlet.deactivate();
		memory.deactivate();
		status.deactivate();
	}

	private String scrape(String method, String... names) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(request.getMethod()).thenReturn(method);
		// With no names the parameter is null, as for an absent request parameter, and a GET then
		// gets every family.
		when(request.getParameterValues("name[]")).thenReturn(names.length == 0 ? null : names);
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		// service dispatches on the mocked method, reaching the servlet's GET or POST handling.
		servlet.service(request, response);
		verify(response).setStatus(HttpServletResponse.SC_OK);
		verify(response).setContentType(TextFormat.CONTENT_TYPE_004);
		return body.toString();
	}

	@Test
	void getRefreshesEverySourceAndWritesAllFamilies() throws Exception {
		String body = scrape("GET");
		assertTrue(body.contains("priverix_server_status 1.0"));
		for (String gauge : new String[] {"total", "free", "used"}) {
			assertTrue(body.contains("# TYPE priverix_" + gauge + "_memory_bytes gauge"));
			// The gauges start at 0.0, so a zero here would mean the scrape wrote them without
			// first refreshing the memory source.
			assertFalse(body.contains("priverix_" + gauge + "_memory_bytes 0.0"));
		}
	}

	@Test
	void postNarrowsToTheNamedFamiliesOnce() throws Exception {
		String body = scrape("POST", "priverix_server_status", "priverix_free_memory_bytes", "priverix_server_status");
		// Two TYPE lines show that only the named families are written, and a single status sample
		// that the repeated name is written once.
		assertEquals(2, body.lines().filter(l -> l.startsWith("# TYPE ")).count());
		assertEquals(1, body.lines().filter(l -> l.startsWith("priverix_server_status ")).count());
		assertTrue(body.contains("# TYPE priverix_free_memory_bytes gauge"));
	}

	@Test
	void aRemovedSourceIsNoLongerRefreshed() throws Exception {
		servlet.removeDataSource(status);
		// The status gauge stays registered but is no longer refreshed, so it keeps its starting
		// value of 0.0.
		assertTrue(scrape("GET").contains("priverix_server_status 0.0"));
	}

	@Test
	void sourcesBoundAndUnboundDuringAScrapeDoNotFailIt() throws Exception {
		// Two of them, so that whichever runs first changes the sources before the scrape has read them all
		servlet.addDataSource(() -> servlet.addDataSource(() -> {}));
		// This source unbinds the memory source in the middle of the scrape, yet the status sample
		// still comes out at 1.0, so the scrape completes.
		servlet.addDataSource(() -> servlet.removeDataSource(memory));
		assertTrue(scrape("GET").contains("priverix_server_status 1.0"));
	}

}
