package com.fennerix.vsync.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The client a ClientFolder belongs to.
 */
@XmlRootElement
public class ClientInfo {
}
