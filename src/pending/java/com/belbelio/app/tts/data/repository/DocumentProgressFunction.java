/*
 * Forwards DocumentProcessingProgress updates from three document processing paths back to a
 * DocumentProcessorImpl. Mode 0 uses the page-by-page relay, mode 1 the file-path relay, and any
 * other mode the URI relay.
 */
package com.belbelio.app.tts.data.repository;

import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress;

import kotlin.jvm.functions.Function1;

public final class DocumentProgressFunction implements Function1 {
    public final int mode;
    /**
     * Every branch passes this same processor as the first argument, so all updates from one
     * instance reach one processor.
     */
    public final DocumentProcessorImpl processor;

    public DocumentProgressFunction(DocumentProcessorImpl documentProcessorImpl, int i) {
        this.mode = i;
        this.processor = documentProcessorImpl;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.mode) {
            case 0:
                result = DocumentProcessorImpl$processDocumentPageByPage$2.relayPageProgress(this.processor, (DocumentProcessingProgress) obj);
                break;
            case 1:
                result = DocumentProcessorImpl.relayFilePathProgress(this.processor, (DocumentProcessingProgress) obj);
                break;
            // Modes such as 2, 3 or -1 all land on the URI relay.
            default:
                result = DocumentProcessorImpl.relayUriProgress(this.processor, (DocumentProcessingProgress) obj);
                break;
        }
        return result;
    }
}
