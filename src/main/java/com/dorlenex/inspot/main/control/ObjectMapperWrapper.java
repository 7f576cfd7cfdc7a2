/*
 * Builds two Jackson mappers once and hands out the same instances on every call. Both ignore
 * Jackson annotations and leave null fields out of written JSON; they differ only in how they
 * read.
 */
package com.dorlenex.inspot.main.control;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperWrapper {
    private ObjectMapper mapper;

    private ObjectMapper mapperIgnoreUnknownProperties;
    public ObjectMapperWrapper () {
        mapper = new ObjectMapper();
        // disable Jackson annotations
        mapper.disable( MapperFeature.USE_ANNOTATIONS );
        mapper.setSerializationInclusion( JsonInclude.Include.NON_NULL );

        // Unlike mapper, which keeps Jackson's default of failing on unknown JSON properties, this
        // mapper skips them.
        mapperIgnoreUnknownProperties = new ObjectMapper();
        mapperIgnoreUnknownProperties.disable( MapperFeature.USE_ANNOTATIONS );
        mapperIgnoreUnknownProperties.disable( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES );
        mapperIgnoreUnknownProperties.setSerializationInclusion( JsonInclude.Include.NON_NULL );
    }

    public ObjectMapper getMapper() {
        return this.mapper;
    }

    public ObjectMapper getMapperIgnoreUnknownProperties() {
        return this.mapperIgnoreUnknownProperties;
    }
}
