package cern.dip.g.model;

/**
 * This describes a publication, on which <code>ContractMonitor</code>
 * and external classes will act. <br><br>
 * 
 * The value contained in the <code>Publication</code> is updated through
 * <code>updateOnServer</code>. <code>PublicationDefinition</code>
 * is set before firing methods like <code>updateOnServer</code>.
 * 
 *
 * @param <PAYLOAD> the server-side value of this publication <br><br>*/
public interface Publication<PAYLOAD>{		
	
    /**
     * Should update the value on the server side
     * @param newUpdateEventPayload the new value
     */
    public void updateOnServer(PAYLOAD newUpdateEventPayload);
    
    /**    
     * Sets the <code>PublicationDefinition</code> of this Publication.
     * 
     * @param publicationDefinition the <code>PublicationDefinition</code> to set
     */
    public void setPublicationDefinition(PublicationDefinition publicationDefinition);
    
}
