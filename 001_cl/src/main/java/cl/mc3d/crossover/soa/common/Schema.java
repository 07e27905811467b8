/*
 * Serializable holder for one pipeline entity: a process name, a document name, and untyped
 * metadata and message payloads. Each setter stores its argument unchecked, null included, and the
 * matching getter returns it.
 */
package cl.mc3d.crossover.soa.common;

import java.io.Serializable;

//Describes the entities that will flow in the pipeline
public class Schema implements Serializable{

    //Process Fields
    //===========================================================================
    protected String process;
    //Document Fields
    //===========================================================================
    protected String document;
    /**
     * Typed as Object so any payload fits, but serializing a Schema fails unless the objects
     * assigned here and to message are serializable themselves.
     */
    protected Object metadata;
    protected Object message;
    //GETTERS SETTERS
    //===========================================================================
    public Object getMetadata(){ return metadata; }

    public void setMetadata(Object metadata){ this.metadata = metadata; }

    public void setProcess(String process){ this.process = process; }
    public String getProcess(){ return process; }

    public String getDocument(){ return document; }

    public void setDocument(String value){ this.document = value; }

    public Object getMessage(){ return this.message; }

    public void setMessage(Object value){ this.message = value; }
}
