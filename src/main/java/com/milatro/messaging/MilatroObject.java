package com.milatro.messaging;

/** Common base of the objects a MilatroChange reports: Conversation and Message. */
public class MilatroObject {
}
