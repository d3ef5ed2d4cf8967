package components.common.backend;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.common.mapper.JSONMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The answer of a JSON servlet: success flag, messages, a page of data and its total.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JSONResult<T> {
	public boolean success = false;
	/** Set by a call whose operation reported a failure; the servlet derives success from it. */
	@JsonIgnore
	public boolean failed = false;
	public String message;
	public String nestedMessage;
	/** Count of all records; the data may be one page of them. */
	public int total;
	/** raw, so that callers holding a JSONResult<?> can add to it */
	@JsonIgnore
	@SuppressWarnings("rawtypes")
	public List data = new ArrayList();
	/** A file prepared for download, fetched by the GUI in a second call. */
	public String fileName;
	/** Content type of the answer; file upload forms need "text/html". */
	@JsonIgnore
	public String contentType = "application/json";

	private HttpServletRequest req;
	private HttpServletResponse resp;

	public JSONResult() {
	}

	public JSONResult(HttpServletRequest req, HttpServletResponse resp) {
		this.req = req;
		this.resp = resp;
	}

	public void setReq(HttpServletRequest req) {
		this.req = req;
	}

	public void setResp(HttpServletResponse resp) {
		this.resp = resp;
	}

	/**
	 * Sets the data: the elements of a collection, or the one object given.
	 */
	@JsonIgnore
	@SuppressWarnings("unchecked")
	public void setData(Object obj) {
		data = new ArrayList();
		if (obj instanceof Collection) {
			data.addAll((Collection<?>) obj);
		} else if (obj != null) {
			data.add(obj);
		}
	}

	@SuppressWarnings("unchecked")
	public void addData(Object obj) {
		data.add(obj);
	}

	/** The data as typed list for JSON. */
	@JsonProperty("data")
	@SuppressWarnings("unchecked")
	public List<T> getData() {
		return data;
	}

	@JsonProperty("data")
	private void readData(List<T> data) {
		setData(data);
	}

	/**
	 * Writes this result as JSON to the response.
	 */
	public void stream2Json() throws Exception {
		if (resp == null) {
			throw new IllegalStateException("JSONResult has no response to write to");
		}
		if (total < data.size()) {
			total = data.size();
		}
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType(contentType);
		resp.setHeader("Cache-Control", "no-cache, no-store");
		resp.setStatus(HttpServletResponse.SC_OK);
		JSONMapper.toJSONStream(this, resp.getOutputStream());
		resp.getOutputStream().flush();
	}
}
