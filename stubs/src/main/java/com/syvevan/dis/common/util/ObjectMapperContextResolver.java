/* Stand-in for the analysis host: JSON to and from beans with Jackson. */
package com.syvevan.dis.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ObjectMapperContextResolver {
	public static final ObjectMapperContextResolver INSTANCE = new ObjectMapperContextResolver();
	private final ObjectMapper mapper = new ObjectMapper();

	public <T> T jsonToBean(Class<T> type, String json) throws IOException {
		return mapper.readValue(json, type);
	}

	public String beanToJsonString(Object bean) throws IOException {
		return mapper.writeValueAsString(bean);
	}
}
