/*
 * Pairs an invoice id with its old and new kontekstNip values.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

public record RepairAction(long fakturaId, String oldKontekstNip, String newKontekstNip) {
}
