/*
 * Reads a YAML file into a FlinkCdcConfig with Jackson's YAML-backed ObjectMapper and closes the
 * stream afterwards. Validation is left to the caller.
 */
package org.example.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.FileInputStream;
import java.io.InputStream;

public class ConfigLoader {
    public static FlinkCdcConfig load(String yamlFile) throws Exception {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        try (InputStream in = new FileInputStream(yamlFile)) {
            return mapper.readValue(in, FlinkCdcConfig.class);
        }
    }
}
