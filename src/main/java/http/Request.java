package http;

/** Requête HTTP reçue par le tracker ; seule l'annonce (<code>AnnounceRequest</code>) reçoit une réponse */
public class Request {
}
