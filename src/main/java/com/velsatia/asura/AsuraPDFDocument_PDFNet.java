/*
 * Satisfies the abstract AsuraPDFDocument hooks without any PDF backend. Close, cache clearing and
 * rendering are empty and keep no state, so nothing is opened, held or released.
 */
package com.velsatia.asura;

public class AsuraPDFDocument_PDFNet extends AsuraPDFDocument {

    protected AsuraPDFDocument_PDFNet(String pFilePath) {
        super(pFilePath);
    }

    @Override
    protected int open_method() {
        // Always reports uCOULD_NOT_OPEN_FILE, so this class never renders a page.
        return uCOULD_NOT_OPEN_FILE;
    }

    @Override
    protected void close_method() {

    }

    @Override
    protected void clearCache_method() {

    }

    @Override
    protected void render_method(int pPageNumber, int pTargetWidth, int pTargetHeight, boolean pCacheToDrive) {
    }
}
