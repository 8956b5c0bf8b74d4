/*
 * Pairs a body with the RequestContext of the thread that builds it, so consumers can restore the
 * sender's context. Serializing it needs both to be serializable.
 */
package kd.bos.mq.support;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * A message body with the RequestContext of its sender.
 */
public class Message implements Serializable {

    private final Object body;
    private final RequestContext requestContext;

    public Message(Object body) {
        this.body = body;
        this.requestContext = RequestContext.get();
    }

    public Object getBody() {
        return body;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }
}
