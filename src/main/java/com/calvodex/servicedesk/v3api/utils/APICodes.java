/*
 * Maps the v3 API's named result codes to their numbers and back.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of v3 API messages beyond the common 4000-series ones.
 */
public class APICodes {

    public enum CodeEnum {
        SUCCESS(2000),
        FAILED(4000),
        INVALID_VALUE(4001),
        UNAUTHORISED(4002),
        INTERNAL_ERROR(4004),
        INVALID_URL(4007),
        MANDATORY_MISSING(4012),
        MAX_LENGTH_EXCEEDED(4014),
        LIMIT_REACHED(4018),
        FGA_FAILED(4019),
        SITE_GROUP_MISMATCH(4020),
        ST_VALIDATION_FAILED(4021),
        SGT_VALIDATION_FAILED(4022),
        LIFE_CYCLE_NEGATE(4511),
        NO_DIFF_ABORT(4512);

        private int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans all constants in order and returns null for a number no constant carries, e.g.
         * 4003. All the numbers are distinct, so a match is never ambiguous.
         */
        public static CodeEnum getCodeEnum(int code) {
            for (CodeEnum codeEnum : values()) {
                if (codeEnum.code == code) {
                    return codeEnum;
                }
            }
            return null;
        }
    }
}
