package io.raldavio.smb.services;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the plug-in's texts from its i18n properties file, formatted with their arguments.
 */
@BambooComponent("translator")
public class Translator {

    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");

    public String get(final String key, final Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
