package com.velsatia.asura;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Renders pages through the platform PdfRenderer and hands the resulting pixels to
 * storeBitmapData.
 */
public class AsuraPDFDocument_Android extends AsuraPDFDocument {

    ParcelFileDescriptor m_xPdfFileDescriptor = null;
    PdfRenderer m_xPdfRenderer = null;
    /**
     * Volatile because the rendering thread sets it and the closing thread polls it.
     */
    volatile boolean m_bIsRendering = false;

    protected AsuraPDFDocument_Android(String pFilePath) {
        super(pFilePath);
    }

    /**
     * Returns uDOCUMENT_OK when opened, uFILE_NOT_FOUND when the file does not exist, and
     * uCOULD_NOT_OPEN_FILE when the descriptor or renderer could not be created. On the last both
     * fields are reset to null, so render_method logs and returns.
     */
    @Override
    protected int open_method() {
        File lPDFFile = new File(m_xFilepath);
        if (lPDFFile.exists()) {
            try {
                m_xPdfFileDescriptor = ParcelFileDescriptor.open(lPDFFile, ParcelFileDescriptor.MODE_READ_ONLY);
                m_xPdfRenderer = new PdfRenderer(m_xPdfFileDescriptor);
                return uDOCUMENT_OK;
            } catch (Exception e) {
                Asura.OutputToDebugger.error("Exception when creating PDF Renderer.", e);
                if (m_xPdfFileDescriptor != null) {
                    try {
                        m_xPdfFileDescriptor.close();
                    } catch (Exception eClose) {
                    }
                }
                m_xPdfFileDescriptor = null;
                m_xPdfRenderer = null;
                return uCOULD_NOT_OPEN_FILE;
            }
        }
        return uFILE_NOT_FOUND;
    }

    @Override
    protected void close_method() {
        // Closing runs on its own thread, polling every 100 ms until no render is in progress, so
        // the caller never blocks. The thread closes the renderer and descriptor open now, not
        // whatever a later open_method (clearCache_method) puts in the fields. The renderer is
        // closed before the descriptor it reads from.
        final PdfRenderer xRenderer = m_xPdfRenderer;
        final ParcelFileDescriptor xFileDescriptor = m_xPdfFileDescriptor;
        m_xPdfRenderer = null;
        m_xPdfFileDescriptor = null;
        Thread lThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Crude way of ensuring there is no rendering going on before we close the document.
                while (m_bIsRendering) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                if (xRenderer != null) {
                    xRenderer.close();
                }
                if (xFileDescriptor != null) {
                    try {
                        xFileDescriptor.close();
                    }
                    catch (Exception e) {
                        Asura.OutputToDebugger.error("Exception when closing PDF File.", e);
                    }
                }
            }
        });
        lThread.start();
    }

    @Override
    protected void clearCache_method() {
        // Clear the cache by closing and reopening the file.
        close_method();
        open_method();
    }

    @Override
    protected void render_method(int pPageNumber, int pTargetWidth, int pTargetHeight, boolean pCacheToDrive) {
        m_bIsRendering = true;

        // Page numbers arrive 1-based while PdfRenderer indexes from 0, so page 1 opens index 0.
        PdfRenderer.Page lPage = (m_xPdfRenderer != null) ? m_xPdfRenderer.openPage(pPageNumber - 1) : null;
        if (lPage == null) {
            Asura.OutputToDebugger.error(String.format("      Failed to open page %d", pPageNumber));
            m_bIsRendering = false;
            return;
        }

        Bitmap lBitmap = Bitmap.createBitmap(pTargetWidth, pTargetHeight, Bitmap.Config.ARGB_8888);
        // Areas the page does not paint come out white instead of transparent.
        lBitmap.eraseColor(Color.WHITE);
        RectF lDestRect = new RectF(0.0f, 0.0f, pTargetWidth, pTargetHeight);

        Matrix lMatrix = new Matrix();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 the crop box transform is applied manually.
            float lfCropBoxYOffset = m_xCropBox.top;
            // Render-area fractions select part of the crop box. For example, a box 600 wide with
            // left 0.25 and right 0.75 gives a source span 300 wide, starting 150 in.
            RectF lSrcRect = new RectF(m_xCropBox.left,                         0.0f - lfCropBoxYOffset,
                                       m_xCropBox.right,  m_xCropBox.height() - lfCropBoxYOffset);
            // Right and bottom are set before left and top are shifted, because they are measured
            // from the unshifted origin.
            lSrcRect.right  = lSrcRect.left + m_xRenderArea.right  * m_xCropBox.width();
            lSrcRect.bottom = lSrcRect.top  + m_xRenderArea.bottom * m_xCropBox.height();
            lSrcRect.left   += m_xRenderArea.left * m_xCropBox.width();
            lSrcRect.top    += m_xRenderArea.top  * m_xCropBox.height();
            // FILL scales x and y independently, so the aspect ratio follows the target size.
            lMatrix.setRectToRect(lSrcRect, lDestRect, Matrix.ScaleToFit.FILL);
        }
        else {
            // From API 26 only the render area transform is applied, relative to the page size.
            float lfCropBoxYOffset = m_xCropBox.top;
            RectF lSrcRect = new RectF(0.0f, 0.0f,
                                       lPage.getWidth(), lPage.getHeight());
            lSrcRect.right = lSrcRect.left + m_xRenderArea.right * lPage.getWidth();
            lSrcRect.bottom = lSrcRect.top + m_xRenderArea.bottom * lPage.getHeight();
            lSrcRect.left += m_xRenderArea.left * lPage.getWidth();
            lSrcRect.top += m_xRenderArea.top * lPage.getHeight();
            lMatrix.setRectToRect(lSrcRect, lDestRect, Matrix.ScaleToFit.FILL);
        }

        lPage.render(lBitmap, null, lMatrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        lPage.close();

        // One ARGB int per pixel, in rows of pTargetWidth.
        int[] lBitmapData = new int[pTargetWidth * pTargetHeight];
        lBitmap.getPixels(lBitmapData, 0, pTargetWidth, 0, 0, pTargetWidth, pTargetHeight);
        storeBitmapData(lBitmapData);
        // Cleared only after the pixels are copied, so closing waits for the whole render.
        m_bIsRendering = false;
    }
}
