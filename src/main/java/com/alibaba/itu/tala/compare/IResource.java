package com.alibaba.itu.tala.compare;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;

/**
 * 参与比较的资源：源库中某个版本的文件
 */
public interface IResource extends ITypedElement, IStreamContentAccessor {

    /**
     * @return 资源的源库地址
     */
    String getUrl();

    /**
     * @return 资源的版本
     */
    long getRevision();
}
