package com.calvodex.servicedesk.optood.util;

public class OPtoODConstants {

    // Records read and sent per batch.
    public static final int BATCH_SIZE = 100;
}
