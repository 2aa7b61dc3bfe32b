/*
 * Fetches one page of recommended users as a User array via HTTP GET, with the endpoint chosen by
 * the recommendation type given at construction.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RecommendedConnectionType;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetRecommendedConnections extends PageableAPIRequest<User[]>{
	
	private static final long serialVersionUID = 1L;
	
	public GetRecommendedConnections(User user, RecommendedConnectionType recommendedType) {
		super(user);
		
		// The path is fixed once here from the type's API component, so a component "abc" gives
		// "/abc"; later calls only add paging to it.
		this.apiPath = String.format("/%s", recommendedType.getApiComponent());
	}
	
	@Override
	public String getRelativePath() {
		// No placeholders remain in apiPath, so it is handed straight to the paging helper.
		return addPageToRelativePath(this.apiPath);
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return true;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpGet();
	}

	@Override
	public String getRequestData() {
		return "";
	}

	@Override
	public TypeReference<User[]> getTypeReference() {
		return new TypeReference<User[]>() {
		};
	}
	
}
