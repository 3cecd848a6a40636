/*
 * An empty base class that only makes its subclasses Serializable, with a fixed serialVersionUID.
 */
package com.selvator.common.type;

import java.io.Serializable;

/**
 * Base of the domain objects (search DTOs and the like) that MyBatis reads.
 */
public class Domain implements Serializable {
    private static final long serialVersionUID = 1L;
}
