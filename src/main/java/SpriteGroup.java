/**
 * Tracks a set of sprites plus per-entry frame lists. Updating or drawing each frame list marks
 * that entry active or inactive, and activeCount holds how many are active. getChild maps an index
 * counted among active entries to a linked group fetched from the owning Scene. The frames and
 * linkIds arrays are read at the same indices as active, so they must be at least as long as
 * active.
 */
final class SpriteGroup
{
    boolean visible;
    boolean enabled;
    Sprite[] sprites;
    int[] linkIds;
    Sprite[][] frames;
    /**
     * Null means the group has no entries. In that case refresh only updates its sprites, and
     * getChild returns null.
     */
    boolean[] active;
    int activeCount;
    Scene owner;

    SpriteGroup(final Scene owner)
    {
        this.visible = false;
        this.enabled = false;
        this.owner = owner;
    }

    final void refresh()
    {
        final SpriteGroup group = this;
        group.activeCount = 0;
        if (group.active == null)
        {
            this.updateSprites();
            return;
        }
        for (int i = 0; i < group.active.length; ++i)
        {
            // An entry with no frame list always counts as active.
            group.active[i] = ((group.frames[i] != null) ?
                    Sprite.updateAll(group.frames[i]) :
                    true);
            if (group.active[i])
            {
                ++group.activeCount;
            }
        }
        this.updateSprites();
    }

    final void updateSprites()
    {
        Sprite.updateAll(this.sprites);
    }

    final void drawSprites()
    {
        Sprite.drawAll(this.sprites);
    }

    final SpriteGroup getChild(final int n)
    {
        if (this.active == null)
        {
            return null;
        }
        // walk to the n-th active entry, skipping inactive ones
        int n2 = 0;
        int n3 = 0;
        int n4;
        do
        {
            if (!this.active[n3])
            {
                ++n2;
            }
            n4 = n3;
            ++n3;
        }
        while (n3 < this.active.length && n4 - n2 < n);
        if (this.linkIds[n4] >= 0 && this.active[n4])
        {
            return this.owner.getGroup(this.linkIds[n4]);
        }
        return null;
    }

    final void updateActive(final boolean b)
    {
        // The flag picks whether each frame list is updated or drawn to decide activity. Unlike
        // refresh, this method does not update the group's own sprites afterward.
        this.activeCount = 0;
        if (this.active == null)
        {
            return;
        }
        for (int i = 0; i < this.active.length; ++i)
        {
            if (b)
            {
                this.active[i] = ((this.frames[i] != null) ?
                        Sprite.updateAll(this.frames[i]) :
                        true);
            }
            else
            {
                this.active[i] = ((this.frames[i] != null) ?
                        Sprite.drawAll(this.frames[i]) :
                        true);
            }
            if (this.active[i])
            {
                ++this.activeCount;
            }
        }
    }
}
