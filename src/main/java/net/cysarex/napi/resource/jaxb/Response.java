/*
 * Declares an empty serializable type with no fields, so serialized instances carry nothing beyond
 * the fixed serialVersionUID.
 */
package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for Response complex type.
 * <p/>
 * <p>Only its type is referred to here; none of its content is read.
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

}
