/*
 * Gathers votes from nodes on which endpoint should replace a failed one and settles each vote
 * with a timed VoteBox thread per failed endpoint. The map from failed endpoint to box is the
 * shared state: vote() creates and starts a box on the first vote and adds later votes to it,
 * while close and removeFailureVote mark boxes closed so their threads end without a result. When
 * its period ends, a box picks the highest scoring voter and fires a "REP" event on the pipeline
 * with a ReplaceProtocol naming the failed endpoint and that winner.
 */
package cell.adapter.extra.memory;

import cell.adapter.extra.protocol.ReplaceProtocol;
import cell.adapter.extra.protocol.VoteProtocol;
import cell.core.net.Endpoint;
import cell.util.log.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Voting manager
 * 
 */
public class VoteManager
{
	// reference to pipeline
	private Pipeline pipeline;
	// cached voted failure endpoints
	private ConcurrentHashMap<Endpoint, VoteBox> votedFailureMap;
	// time a finished vote box is kept before a new vote may replace it
	private long boxExpiry = 60 * 1000;
	/**
	 * Once set by close, every later vote is refused.
	 */
	private AtomicBoolean closed;

	/**
	 * Constructor
	 * 
	 * @param pipeline
	 */
	public VoteManager(Pipeline pipeline)
	{
		this.pipeline = pipeline;
		votedFailureMap = new ConcurrentHashMap<Endpoint, VoteBox>();
		closed = new AtomicBoolean(false);
	}

	/**
	 * vote
	 * 
	 * @param protocol
	 * @return whether the vote was recorded
	 */
	public synchronized boolean vote(VoteProtocol protocol)
	{
		if (closed.get())
			return false;

		Endpoint failureEp = protocol.getFailure();
		Endpoint voterEp = protocol.getVoter();

		Logger.d("VoteManager", "Vote (" + pipeline.getSelfEndpoint().toString() + ") : " + voterEp.toString()
				+ " -> " + failureEp.toString());

		VoteBox box = votedFailureMap.get(failureEp);
		if (null != box)
		{
			// A new round only replaces a box that has finished and fired its event; until then
			// votes join the current box.
			if (box.finish.get() && !box.running.get())
			{
				// ignore if the last vote finished recently
				if (System.currentTimeMillis() - box.timestamp <= boxExpiry)
					return false;
				// remove old
				votedFailureMap.remove(failureEp);
				// add new
				box = new VoteBox(failureEp, 10000);
				votedFailureMap.put(failureEp, box);
				box.addVoter(protocol.getSN(), voterEp, protocol.getScore());
				box.running.set(true);
				box.start();
			}
			else
				box.addVoter(protocol.getSN(), voterEp, protocol.getScore());
		}
		else
		{
			box = new VoteBox(failureEp, 10000);
			votedFailureMap.put(failureEp, box);
			box.addVoter(protocol.getSN(), voterEp, protocol.getScore());
			box.running.set(true);
			box.start();
		}
		return true;
	}

	/**
	 * Close
	 */
	public synchronized void close()
	{
		closed.set(true);

		Iterator<VoteBox> iter = votedFailureMap.values().iterator();
		while (iter.hasNext())
		{
			iter.next().closed.set(true);
		}
	}

	/**
	 * Remove vote by failure endpoint if the failure endpoint recovered
	 * 
	 * @param endpoint
	 */
	public void removeFailureVote(Endpoint endpoint)
	{
		// Closing the removed box stops its thread before a result is fired, and the next vote for
		// this endpoint opens a fresh box.
		VoteBox box = votedFailureMap.remove(endpoint);
		if (null != box)
		{
			box.closed.set(true);
		}
	}

	/**
	 * Judge if has a endpoint voted
	 * 
	 * @param failureEndpoint
	 * @param voterEndpoint
	 * @return
	 */
	public boolean hasVoted(Endpoint failureEndpoint, Endpoint voterEndpoint)
	{
		VoteBox box = votedFailureMap.get(failureEndpoint);
		if (null == box)
			return false;

		return box.hasVoter(voterEndpoint);
	}

	/**
	 * Class vote
	 * 
	 */
	public class Vote
	{
		protected Long sn;
		protected Endpoint voter;
		protected int score;

		public Vote(Long sn, Endpoint voter, int score)
		{
			this.sn = sn;
			this.voter = voter;
			this.score = score;
		}

		@Override
		public boolean equals(Object other)
		{
			if (other instanceof Vote)
			{
				// Equality uses only the voter, so a voter's second vote in one box counts as a
				// duplicate whatever its score or sn.
				if (this.voter.equals(((Vote) other).voter))
					return true;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return voter.hashCode();
		}
	}

	/**
	 * Class vote box
	 * 
	 */
	public class VoteBox extends Thread
	{
		// voting period, in milliseconds
		private long expiry = 5000l;
		private Endpoint failureEndpoint;
		// creation time
		private long timestamp;
		protected AtomicBoolean running = new AtomicBoolean(false);
		protected AtomicBoolean finish = new AtomicBoolean(false);
		protected AtomicBoolean closed = new AtomicBoolean(false);
		protected LinkedList<Vote> voteList;
		// winning vote
		protected Vote successor;

		public VoteBox(Endpoint failureEndpoint, long expiry)
		{
			super.setName("VoteBox-" + failureEndpoint.toString());
			this.failureEndpoint = failureEndpoint;
			this.expiry = expiry;
			this.timestamp = System.currentTimeMillis();
			this.voteList = new LinkedList<VoteManager.Vote>();
		}

		public void addVoter(Long sn, Endpoint voter, int score)
		{
			Vote vote = new Vote(sn, voter, score);
			synchronized (voteList)
			{
				// The first vote from a voter is kept and later ones from it are ignored.
				if (!voteList.contains(vote))
					voteList.add(vote);
			}
		}

		public boolean hasVoter(Endpoint endpoint)
		{
			synchronized (voteList)
			{
				Iterator<Vote> iterator = voteList.iterator();
				while (iterator.hasNext())
				{
					Vote vote = iterator.next();
					if (vote.voter.equals(endpoint))
					{
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public void run()
		{
			running.set(true);

			long start = System.currentTimeMillis();
			// wait until expired
			while (!closed.get())
			{
				try
				{
					// Waiting in 100 ms steps lets close take effect within about one step; an
					// interrupt is printed and the wait goes on.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if (System.currentTimeMillis() - start >= expiry)
					break;
			}

			// A closed box ends without choosing a winner and fires no event.
			if (closed.get())
			{
				running.set(false);
				return;
			}

			synchronized (voteList)
			{
				int index = 0;
				// The score must strictly exceed the best so far, so ties go to the earlier vote:
				// scores 3, 7, 7 pick index 1. If no score is above 0, index 0 wins; the list is
				// never empty because vote adds a voter before starting the box.
				int maxScore = 0;
				int size = voteList.size();
				for (int i = 0; i < size; i++)
				{
					Vote vote = voteList.get(i);
					if (vote.score > maxScore)
					{
						maxScore = vote.score;
						index = i;
					}
				}
				successor = voteList.get(index);
			}

			Logger.d("VoteManager", "Vote [" + voteList.size() + "] result (" + pipeline.getSelfEndpoint().toString()
					+ ") : " + successor.voter.toString() + " -> " + failureEndpoint.toString());

			// Finish is set before the event and running cleared after it, so votes arriving while
			// the event is fired still land in this box rather than starting a new round.
			finish.set(true);
			// fire replace event for node switched
			ReplaceProtocol rp = new ReplaceProtocol(failureEndpoint, successor.voter);
			pipeline.fireEvent("REP", rp);

			running.set(false);
		}
	}
}
