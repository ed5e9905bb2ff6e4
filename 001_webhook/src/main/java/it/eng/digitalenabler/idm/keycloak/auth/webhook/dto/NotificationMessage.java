package it.eng.digitalenabler.idm.keycloak.auth.webhook.dto;

/**
 * The notification posted as JSON to the Webhook Sink URL on each login
 */
public class NotificationMessage {

	/**
	 * The user's id
	 */
	private String id;

	/**
	 * The user's username
	 */
	private String username;

	/**
	 * The user's email
	 */
	private String email;

	/**
	 * The id of the realm the user logged in to
	 */
	private String realm;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

}
