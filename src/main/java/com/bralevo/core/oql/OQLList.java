/*
 * ArrayList subtype that adds nothing beyond a no-argument constructor.
 */
package com.bralevo.core.oql;

import java.util.ArrayList;

final class OQLList
        extends ArrayList {
    public OQLList() {
        super();
    }
}
