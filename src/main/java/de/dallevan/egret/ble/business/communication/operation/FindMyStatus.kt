/*
 * Decodes one status byte into a named outcome, where each fault byte is its success byte minus
 * 128; for example, 1 pairs with -127.
 */
package de.dallevan.egret.ble.business.communication.operation

enum class FindMyStatus(val byte: Byte){
    RESET_FACTORY_SUCCESS(0),
    RESET_FACTORY_FAULT(-128),
    NETWORK_ON_SUCCESS(1),
    NETWORK_ON_FAULT(-127),
    NETWORK_OFF_SUCCESS(2),
    NETWORK_OFF_FAULT(-126),
    SN_SEND_SUCCESS(3),
    SN_SEND_FAULT(-125),
    UNBIND_SUCCESS(4),
    UNBIND_FAULT(-124),
    UNSUPPORTED(-120);

    companion object {
        fun fromByte(b: Byte): FindMyStatus {
            values().forEach {
                if(it.byte == b){
                    return it
                }
            }
            // Any unlisted byte, such as 5, returns UNSUPPORTED instead of throwing.
            return UNSUPPORTED
        }
    }
}
