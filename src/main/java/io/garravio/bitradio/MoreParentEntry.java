package io.garravio.bitradio;

/**
 * A row of the More list: a MoreEntry that opens a page, or an InAppEntry that offers a product.
 */
public class MoreParentEntry {
}
