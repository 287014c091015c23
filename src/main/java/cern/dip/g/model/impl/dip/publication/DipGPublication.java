/*
 * Wraps a DIP publication so payloads can be sent through it with a stored quality flag. The
 * quality setters only record a code and a reason. updateOnServer sends the payload with a fresh
 * timestamp, then marks the underlying publication bad or uncertain, and does nothing more for
 * good. A DipException from either step goes to the error handler if one was set; otherwise it is
 * dropped.
 */
package cern.dip.g.model.impl.dip.publication;

import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipPublication;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.DipTimestamp;
import cern.dip.g.model.Publication;
import cern.dip.g.model.PublicationDefinition;

/**
 * 
 * An implementation of concept Publication that utilizes DIP protocol for
 * server implementation.
 * 
 */
public class DipGPublication implements Publication<DipData> {

	DipPublication m_publication;

	// Quality (0 = bad, 1 = good, 2 = uncertain) applied after each send.
	int m_publicationQuality = 1;
	/**
	 * Null until a quality setter runs; setQualityGood resets it to an empty string.
	 */
	String m_qualityReason;

	DipPublicationErrorHandler m_dipPublicationErrorHandler;

	DipPublicationDefinition m_publicationDefinition;

	public void setDipPublicationErrorHandler(DipPublicationErrorHandler dipPublicationErrorHandler) {
		m_dipPublicationErrorHandler = dipPublicationErrorHandler;
	}

	public void setQualityBad(String reason) throws DipException {
		m_publicationQuality = 0;
		this.m_qualityReason = reason;
	}

	public void setQualityUncertain(String reason) throws DipException {
		m_publicationQuality = 2;
		this.m_qualityReason = reason;
	}

	public void setQualityGood() throws DipException {
		m_publicationQuality = 1;
		m_qualityReason = "";
	}

	public DipGPublication() {
	}

	public DipPublicationDefinition getPublicationDefinition() {
		return m_publicationDefinition;
	}

	@Override
	public void setPublicationDefinition(PublicationDefinition publicationDefinition) {
		// The cast throws ClassCastException for any PublicationDefinition that is not a
		// DipPublicationDefinition.
		m_publicationDefinition = (DipPublicationDefinition) publicationDefinition;
	}

	public DipGPublication(DipPublication publication) {
		this.m_publication = publication;
	}

	@Override
	public void updateOnServer(DipData payload) {
		try {
			m_publication.send(payload, new DipTimestamp());
			// Example: after setQualityUncertain("stale"), code 2 makes the send be followed by
			// setQualityUncertain("stale"). After setQualityGood, code 1 falls to default and only
			// the send happens.
			switch (this.m_publicationQuality) {
			case 0:
				m_publication.setQualityBad(this.m_qualityReason);
				break;
			case 2:
				m_publication.setQualityUncertain(this.m_qualityReason);
				break;
			default:
				break;
			}

		} catch (DipException de) {
			if (m_dipPublicationErrorHandler != null) {
				m_dipPublicationErrorHandler.handleException(m_publication, de);
			}
		}
	}
}
