// Stand-in for the outside reporting integration's logger type.
package com.calvodex.zrmeinteg.common;

public class ZRLogger {
}
