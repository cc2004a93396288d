/*
 * Empty component registered under the name serializer, with no state or methods.
 */
package io.raldavio.smb.services;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

@BambooComponent("serializer")
public class Serializer {
}
