// Cloud Code of the app: the functions RippleService calls, and the defaults of new users.
// Classes: Ripple (saved by the app), MiniRipple (one receiver's copy of a ripple: isPropagated
// unset while pending, true spread, false dismissed), Comment, Notification, Level, Point.
const M = { useMasterKey: true };
const PAGE = 25;
const EARTH_KM = 20038; // half the earth's circumference: no distance limit, nearest first
const RECENT_DAYS = 7;
const REFERRAL_POINTS = 200;

const ripplePointer = (id) => Parse.Object.extend('Ripple').createWithoutData(id);
const getRipple = (id) => new Parse.Query('Ripple').get(id, M);
const page = (query, skip) => query.skip(skip || 0).limit(PAGE).find(M);
// sortMethod 1: most spread first, else newest first
const sorted = (query, sortMethod) => sortMethod == 1
  ? query.descending('numPropagated').addDescending('createdAt') : query.descending('createdAt');

// The `count` users nearest to `center` that have a location and are not in `exclude`.
function nearestUsers(center, count, exclude) {
  return new Parse.Query(Parse.User).withinKilometers('location', center, EARTH_KM)
    .notContainedIn('objectId', exclude).limit(count).find(M);
}

// Gives each user a pending copy of the ripple and counts them as reached.
async function deliver(ripple, users, isFirstWave) {
  if (users.length == 0) return [];
  const copies = users.map((user) => {
    const copy = new Parse.Object('MiniRipple', { ripple, receiver: user, children: [], isFirstWave });
    if (user.get('location')) copy.set('location', user.get('location'));
    return copy;
  });
  await Parse.Object.saveAll(copies, M);
  ripple.addAllUnique('receiverIds', users.map((user) => user.id));
  ripple.increment('rippleExposure', users.length);
  await ripple.save(null, M);
  return copies;
}

function notify(user, text, type, rippleId) {
  const notification = new Parse.Object('Notification', { user, text, type, isRead: false, isSeen: false });
  if (rippleId) notification.set('rippleId', rippleId);
  return notification.save(null, M);
}

// The creator's points when the ripple's spread count reaches a Point row.
async function rewardCreator(ripple) {
  const spread = ripple.get('numPropagated');
  const point = await new Parse.Query('Point').equalTo('spread', spread).first(M);
  if (!point) return;
  const creator = ripple.get('creator');
  creator.increment('score', point.get('points'));
  await creator.save(null, M);
  await notify(creator, `Your ripple spread ${spread} times! You earned ${point.get('points')} points`,
    'Ripple', ripple.id);
}

// The maps rippleJsonToRipple reads. isActedUpon is the caller's state: 1 spread (a creator has
// spread his own), 2 dismissed, else 0; miniRippleId only where the caller's copy is pending.
async function rippleMaps(ripples, user) {
  const copies = await new Parse.Query('MiniRipple').equalTo('receiver', user)
    .containedIn('ripple', ripples).limit(10000).find(M);
  const copyOf = new Map(copies.map((copy) => [copy.get('ripple').id, copy]));
  const following = user.get('following') || [];
  return ripples.map((ripple) => {
    const copy = copyOf.get(ripple.id);
    const propagated = copy && copy.get('isPropagated');
    const creatorId = ripple.get('creator').id;
    return {
      rippleId: ripple.id,
      text: ripple.get('text'),
      creatorName: ripple.get('creatorName'),
      numPropagated: ripple.get('numPropagated'),
      createdAt: ripple.createdAt,
      geoPoint: ripple.get('startLocation'),
      image: ripple.get('image'),
      imageHeight: ripple.get('imageHeight'),
      imageWidth: ripple.get('imageWidth'),
      miniRippleId: copy && propagated === undefined ? copy.id : undefined,
      creatorId,
      rippleExposure: ripple.get('rippleExposure'),
      commentIds: ripple.get('commentIds'),
      city: ripple.get('city'),
      country: ripple.get('country'),
      isActedUpon: creatorId == user.id || propagated === true ? 1 : propagated === false ? 2 : 0,
      isFollowing: following.includes(creatorId) ? 1 : 0,
    };
  });
}

const userMap = (user, following) => ({ objectId: user.id, username: user.get('username'),
  level: user.get('reachLevel'), isFollowing: following.includes(user.id) });
const escapeRegex = (text) => text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');

// Runs fn(copy, ripple) with the caller's copy of the ripple, made if he has none; one call at a
// time per caller and ripple, as the app sends two of these functions together.
const queues = new Map();
function withCopy(req, fn) {
  const key = req.user.id + '/' + req.params.rippleId;
  const run = (queues.get(key) || Promise.resolve()).then(async () => {
    const ripple = await getRipple(req.params.rippleId);
    const copy = await new Parse.Query('MiniRipple').equalTo('receiver', req.user)
      .equalTo('ripple', ripple).first(M) || (await deliver(ripple, [req.user], false))[0];
    return fn(copy, ripple);
  });
  const tail = run.catch(() => {});
  queues.set(key, tail);
  tail.then(() => queues.get(key) === tail && queues.delete(key));
  return run;
}

// Marks the caller's copy spread (true) or dismissed (false) where he is now.
async function mark(req, copy, isPropagated) {
  copy.set('isPropagated', isPropagated);
  if (req.user.get('location')) copy.set('location', req.user.get('location'));
  await copy.save(null, M);
  return copy.id;
}

// New users get the fields the profile screens read without a null check; reach and reachLevel
// follow the score through the Level table.
Parse.Cloud.beforeSave(Parse.User, async (req) => {
  const user = req.object;
  if (!req.original) {
    if (user.get('score') === undefined) user.set('score', 0);
    if (user.get('following') === undefined) user.set('following', []);
    user.set('followingNumber', 0);
  }
  if (!req.original || user.dirty('score')) {
    const level = await new Parse.Query('Level').lessThanOrEqualTo('minScore', user.get('score'))
      .descending('minScore').first(M);
    user.set('reach', level.get('reach'));
    user.set('reachLevel', level.get('name'));
  }
});

// The creator's first spread: his followers and his `reach` nearest users get first-wave copies.
Parse.Cloud.define('spreadNearbyAndFollowers', async (req) => {
  const ripple = await getRipple(req.params.rippleId);
  const creator = await ripple.get('creator').fetch(M);
  ripple.increment('numPropagated');
  await ripple.save(null, M);
  const followers = await new Parse.Query(Parse.User).containsAll('following', [creator.id])
    .limit(10000).find(M);
  const reached = (ripple.get('receiverIds') || []).concat(followers.map((user) => user.id));
  const nearest = await nearestUsers(ripple.get('startLocation'), creator.get('reach'), reached);
  return (await deliver(ripple, followers.concat(nearest), true)).length;
});

// The caller spreads: his `reach` nearest users not yet reached get copies, children of his own.
Parse.Cloud.define('spreadRippleTEST', (req) => withCopy(req, async (copy, ripple) => {
  ripple.increment('numPropagated');
  await ripple.save(null, M);
  const location = req.user.get('location');
  const wave = location
    ? await deliver(ripple, await nearestUsers(location, req.user.get('reach'), ripple.get('receiverIds')), false)
    : [];
  copy.addAll('children', wave.map((child) => child.id));
  await mark(req, copy, true);
  await rewardCreator(ripple);
  return wave.length;
}));

Parse.Cloud.define('spreadSwipeableRipple', (req) => withCopy(req, (copy) => mark(req, copy, true)));
Parse.Cloud.define('dismissSwipeableRipple', (req) => withCopy(req, (copy) => mark(req, copy, false)));
Parse.Cloud.define('dismissRipple', (req) => withCopy(req, (copy) => mark(req, copy, false)));

// The caller's pending copies, newest first.
Parse.Cloud.define('getPendingRipplesBatch', async (req) => {
  const copies = await page(new Parse.Query('MiniRipple').equalTo('receiver', req.user)
    .doesNotExist('isPropagated').include('ripple').descending('createdAt'), req.params.skip);
  return rippleMaps(copies.map((copy) => copy.get('ripple')), req.user);
});

// A caller with no copies at all gets copies of the nearest ripples of the last days.
Parse.Cloud.define('getNearestRipplesOnFirstLoad', async (req) => {
  const location = req.params.userLocation ? new Parse.GeoPoint(req.params.userLocation) : req.user.get('location');
  if (!location || await new Parse.Query('MiniRipple').equalTo('receiver', req.user).count(M) > 0) return 0;
  const ripples = await new Parse.Query('Ripple').notEqualTo('creator', req.user)
    .greaterThan('createdAt', new Date(Date.now() - RECENT_DAYS * 86400000))
    .withinKilometers('startLocation', location, EARTH_KM).limit(PAGE).find(M);
  for (const ripple of ripples) await deliver(ripple, [req.user], false);
  return ripples.length;
});

// The caller's ripples, or with profileUser that user's.
Parse.Cloud.define('getMyRipples', async (req) => {
  const creator = req.params.profileUser ? Parse.User.createWithoutData(req.params.profileUser) : req.user;
  const query = sorted(new Parse.Query('Ripple').equalTo('creator', creator), req.params.sortMethod);
  return rippleMaps(await page(query, req.params.skip), req.user);
});

// The ripples the caller spread.
Parse.Cloud.define('getPropagatedRipples', async (req) => {
  const spread = await new Parse.Query('MiniRipple').equalTo('receiver', req.user)
    .equalTo('isPropagated', true).limit(10000).find(M);
  const query = new Parse.Query('Ripple').containedIn('objectId', spread.map((copy) => copy.get('ripple').id));
  return rippleMaps(await page(sorted(query, req.params.sortMethod), req.params.skip), req.user);
});

Parse.Cloud.define('getTopRipples', async (req) =>
  rippleMaps(await page(sorted(new Parse.Query('Ripple'), 1), req.params.skip), req.user));

// Ripples of the users the caller follows that he has neither spread nor dismissed.
Parse.Cloud.define('getPendingFollowingRipplesTEST', async (req) => {
  const acted = await new Parse.Query('MiniRipple').equalTo('receiver', req.user)
    .exists('isPropagated').limit(10000).find(M);
  const query = new Parse.Query('Ripple')
    .containedIn('creator', (req.user.get('following') || []).map((id) => Parse.User.createWithoutData(id)))
    .notContainedIn('objectId', acted.map((copy) => copy.get('ripple').id)).descending('createdAt');
  return rippleMaps(await page(query, req.params.skip), req.user);
});

// The spread copies of a ripple, for its map.
Parse.Cloud.define('getMiniRipplesGraph', async (req) => {
  const copies = await new Parse.Query('MiniRipple').equalTo('ripple', ripplePointer(req.params.rippleId))
    .equalTo('isPropagated', true).exists('location').ascending('createdAt').limit(10000).find(M);
  return copies.map((copy) => ({ miniRippleId: copy.id, geoPoint: copy.get('location'),
    children: copy.get('children') || [], isFirstWave: copy.get('isFirstWave') === true }));
});

// Only the creator deletes a ripple; its copies, comments and notifications go with it.
Parse.Cloud.define('deleteRipple', async (req) => {
  const ripple = await getRipple(req.params.rippleId);
  if (ripple.get('creator').id != req.user.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Only its creator can delete a ripple.');
  }
  for (const query of [new Parse.Query('MiniRipple').equalTo('ripple', ripple),
    new Parse.Query('Comment').equalTo('ripple', ripple),
    new Parse.Query('Notification').equalTo('rippleId', ripple.id)]) {
    await Parse.Object.destroyAll(await query.limit(10000).find(M), M);
  }
  await ripple.destroy(M);
  return ripple.id;
});

Parse.Cloud.define('getCommentsForRipple', async (req) => {
  const comments = await new Parse.Query('Comment').equalTo('ripple', ripplePointer(req.params.rippleId))
    .ascending('createdAt').limit(10000).find(M);
  return comments.map((comment) => ({ id: comment.id, comment: comment.get('comment'),
    createdAt: comment.createdAt, username: comment.get('username'), userId: comment.get('userId'),
    city: comment.get('city'), state: comment.get('state'), country: comment.get('country') }));
});

Parse.Cloud.define('addCommentToRipple', async (req) => {
  const p = req.params;
  const ripple = await getRipple(p.rippleId);
  const comment = await new Parse.Object('Comment', { ripple, comment: p.commentText,
    username: p.creatorUsername, userId: p.creatorId, city: p.city, state: p.state, country: p.country })
    .save(null, M);
  ripple.addUnique('commentIds', comment.id);
  await ripple.save(null, M);
  if (ripple.get('creator').id != req.user.id) {
    await notify(ripple.get('creator'), `${p.creatorUsername} commented on your ripple: ${p.commentText}`,
      'Comment', ripple.id);
  }
  return comment.id;
});

Parse.Cloud.define('getRippleForPush', async (req) => {
  const [map] = await rippleMaps([await getRipple(req.params.rippleId)], req.user);
  map.takenActionOnRipple = map.isActedUpon != 0;
  return map;
});

// token: the referring user's name. The caller gets the points.
Parse.Cloud.define('acceptReferral', async (req) => {
  const referrer = await new Parse.Query(Parse.User).equalTo('username', req.params.token)
    .notEqualTo('objectId', req.user.id).first(M);
  if (!referrer) return { scoreIncrease: 0 };
  if (req.user.get('referredBy')) return { scoreIncrease: -1 };
  req.user.set('referredBy', referrer.id);
  req.user.increment('score', REFERRAL_POINTS);
  await req.user.save(null, M);
  return { scoreIncrease: REFERRAL_POINTS };
});

Parse.Cloud.define('addToFollowingNumber', async (req) => {
  const followed = Parse.User.createWithoutData(req.params.userId);
  followed.increment('followingNumber');
  await followed.save(null, M);
  await notify(followed, `${req.user.get('username')} started following you`, 'User');
  return followed.get('followingNumber');
});

Parse.Cloud.define('removeFromFollowingNumber', async (req) => {
  const followed = await new Parse.Query(Parse.User).get(req.params.userId, M);
  followed.set('followingNumber', Math.max(0, (followed.get('followingNumber') || 0) - 1));
  await followed.save(null, M);
  return followed.get('followingNumber');
});

Parse.Cloud.define('getFollowingUsers', async (req) => {
  const following = req.user.get('following') || [];
  const users = await new Parse.Query(Parse.User).containedIn('objectId', following)
    .ascending('username').limit(10000).find(M);
  return users.map((user) => userMap(user, following));
});

Parse.Cloud.define('getUserSearchResults', async (req) => {
  const users = await new Parse.Query(Parse.User).matches('username', escapeRegex(req.params.searchTerm), 'i')
    .notEqualTo('objectId', req.user.id).ascending('username').limit(PAGE).find(M);
  return users.map((user) => userMap(user, req.user.get('following') || []));
});

// check: how many users hold this name (names differing only in case count, as the server
// refuses them at sign-up).
Parse.Cloud.define('checkUsername', async (req) => ({
  check: await new Parse.Query(Parse.User).matches('username', '^' + escapeRegex(req.params.username) + '$', 'i')
    .count(M),
}));
