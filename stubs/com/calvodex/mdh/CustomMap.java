// Stand-in for the outside multi-helpdesk framework's ordered map type.
package com.calvodex.mdh;

import java.util.LinkedHashMap;

public class CustomMap<K, V> extends LinkedHashMap<K, V> {
}
