/*
 * Callback that takes a collision shape and its attribute string.
 */
package unnamed;

public interface Drawable
{
    public void handle(CollisionShape collisionShape, String collisionAttr);
}
