/*
 * Holds the shared filters consulted before each intercepted click.
 */
package com.ximalaya.commonaspectj;

import java.util.ArrayList;
import java.util.List;

public class ClickFilterRegistry {

    static final List<ClickFilter> clickFilters = new ArrayList<>(1);

}
