package argo.node.agent.server.util;

import argo.node.agent.server.common.ArgoServer;

import java.util.List;

/**
 * An implementation replaces the lookup, LENA_HOME and port write-back behaviour for every static
 * call on ArgoServerUtil once it is passed to setDelegater.
 */
public interface ArgoServerUtilDelegater {
	
    /**
     * LENA_HOME을 반환한다.
     * 
     * @return LENA_HOME
     */
	String getLenaHome();

	
    /**
     * Install 되어 있는 모든 ArgoServer 정보를 반환한다.
     * 
     * @return ArgoServer list info
     */
	List<ArgoServer> getArgoServerList();
	
	
	/**
	 * server type에 해당하는 ArgoServer 정보를 반환한다.
	 * 
	 * @param type server type
	 * @return ArgoServer list info
	 */
	List<ArgoServer> getArgoServerList(String type);
	
	
	/**
	 * id에 해당하는 ArgoServer의 정보를 반환한다.
	 * 
	 * @param id ArgoServer id
	 * @return ArgoServer info
	 */
	ArgoServer getArgoServer(String id);
	
	
    /**
     * install-info.xml에 설정된 포트 정보를 수정하는 메서드
     * 
     * @param id ArgoServer id
     * @param servicePort 수정할 포트
     */
	void modifyServicePort(String id, String servicePort);
}
