/*
 * Declares an empty public final class with no fields or methods.
 */
package com.callatia.remoteagent;

public final class LocalChatActivity$$ExternalSyntheticApiModelOutline0 {

}
