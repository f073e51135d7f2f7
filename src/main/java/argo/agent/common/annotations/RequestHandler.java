package argo.agent.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method as the receiver of one request command, for example
 * {@code @RequestHandler("/agent/alive")}. RequestHandlerProxy finds these methods at load time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestHandler {
	/** The request command this method answers. */
	String value();
}
